package com.velralio.mobilesdk;

import javax.annotation.Nonnull;

/**
 * 本クラスはメディアへ保存するための暗号化されたデバイス情報データを作成するクラスです。
 * NFCとQRコードの2種類の暗号化メソッドを備えており、目的に合わせてどちらかを利用できます。
 * 前提条件として、{@link DeviceInfo} インスタンスが存在する必要があります。
 */
public class EncryptedDataCreator {

  private static final String ILLEGAL_DEVICE_INFO_MESSAGE =
          "'deviceInfo' must not be null.";

  /**
   * QR data is decoded with this same charset in DeviceInfoCreator.createFromQRData, so the two
   * must change together.
   */
  public static final String CHARSET_FOR_CREATE_QR = "ISO-8859-1";

  // インスタンスを作らないようにプライベートコンストラクタを提供
  private EncryptedDataCreator() {
    // DO NOTHING
  }

  /**
   * QRコードに保存するのに適した暗号化文字列を生成します。
   * このメソッドの実行はデバイス情報の保存自体には影響を及ぼさず、
   * 単純に {@link DeviceInfo} インスタンスを暗号化するだけのメソッドです。
   *
   * @param deviceInfo デバイス情報
   * @return 暗号化された文字列のデータ
   */
  public static byte[] createForQR(@Nonnull DeviceInfo deviceInfo) {
    // Throws IllegalArgumentException on null, the same as createForNFC.
    if (deviceInfo == null) {
      throw new IllegalArgumentException(ILLEGAL_DEVICE_INFO_MESSAGE);
    }

    return QREncryptedDataCreator.create(deviceInfo);
  }

  /**
   * NFCに保存するための暗号化バイナリデータを生成します。
   * このメソッドの実行はデバイス情報の保存自体には影響を及ぼさず、
   * 単純に {@link DeviceInfo} インスタンスを暗号化して、そのフォーマットを確定させるだけです。
   *
   * @param deviceInfo デバイス情報
   * @return 暗号化されたバイナリデータ
   * @throws IllegalArgumentException deviceInfo が null の場合
   */
  public static byte[] createForNFC(@Nonnull DeviceInfo deviceInfo) throws IllegalArgumentException {
    if (deviceInfo == null) {
      throw new IllegalArgumentException(ILLEGAL_DEVICE_INFO_MESSAGE);
    }

    // Only the null check is done here; encryption and format belong to NFCEncryptedDataCreator.
    return NFCEncryptedDataCreator.create(deviceInfo);
  }
}
