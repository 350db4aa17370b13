/*
 * Holds the settings of one print job, each starting from a default and replaced through a setter
 * that validates its argument. Every enum setter rejects null with IllegalArgumentException; the
 * page setters reject values below 1, quantity must lie from 1 to 99, and setUserInfo checks the
 * user ID and password together against length and character rules. Binding, media type and file
 * type are package-private, and setFileType also accepts FileUtil.FileType, which it maps onto
 * PrinterParamFileType. Values are stored as given and returned as stored.
 */
package com.velralio.mobilesdk;

import android.support.annotation.IntRange;

import java.util.EnumMap;

import javax.annotation.Nonnull;

public class PrinterParams {

    /**
     * Messages carried by the IllegalArgumentException the setters throw; the null message is
     * shared by every enum setter and setJobName.
     */
    private static final String INVALID_PARAM_MESSAGE = "Invalid parameter. a parameter is null.";
    private static final String INVALID_STARTPAGE_MESSAGE = "Invalid parameter. startPage must be 1 or more.";
    private static final String INVALID_ENDPAGE_MESSAGE = "Invalid parameter. endPage must be 1 or more.";
    private static final String INVALID_QUANTITY_MESSAGE = "Invalid parameter. quantity is out of range.";
    private static final String INVALID_USER_INFO_MESSAGE = "Invalid parameter. userId is null, or is out of range, or contains unusable character.";
    private static final String INVALID_PASSWORD_MESSAGE = "Invalid parameter. password is null, or is out of range, or contains unusable character.";

    /**
     * Both patterns are anchored and use +, so an empty string never matches; user IDs allow ASCII
     * letters and digits, passwords digits only.
     */
    private static final String AVAILABLE_USER_ID_PATTERN = "^[0-9a-zA-Z]+$";
    private static final String AVAILABLE_PASSWORD_PATTERN = "^[0-9]+$";
    /**
     * Bounds used by the setters: quantity 1 to 99 inclusive, pages at least 1, and the length
     * limits handed to TextUtil.isLengthInRange; the page and quantity minimums also serve as
     * field defaults.
     */
    private static final int MAX_QUANTITY_VALUE = 99;
    private static final int MIN_PRINT_PAGE_VALUE = 1;
    private static final int MIN_QUANTITY_VALUE = 1;
    private static final int MIN_PASSWORD_LENGTH = 4;
    private static final int MAX_PASSWORD_LENGTH = 8;
    private static final int MIN_USER_ID_LENGTH = 1;
    private static final int MAX_USER_ID_LENGTH = 8;

    /**
     * Defaults apply until a setter runs: a fresh instance describes one colour, one-sided copy of
     * page 1 on A4, landscape at DPI_200, with file type UNKNOWN so PrinterHelper takes its
     * non-PDF branch.
     */
    private PrinterParamJobType mJobType = PrinterParamJobType.NORMAL_PRINT;
    private String mJobName = "";
    /**
     * Both start empty and are only replaced together by setUserInfo, which rejects empty values,
     * so an empty user ID means no user info has been set.
     */
    private String mUserId = "";
    private String mPassword = "";
    private PrinterParamColor mColor = PrinterParamColor.COLOR;
    private PrinterParamDuplex mDuplex = PrinterParamDuplex.ONE_SIDE;
    private PrinterParamBinding mBinding = PrinterParamBinding.LEFT;
    private PrinterParamCombine mCombine = PrinterParamCombine.NONE;
    private PrinterParamMediaType mMediaType = PrinterParamMediaType.PLAIN_OR_RECYCLED;
    private PrinterParamTray mTray = PrinterParamTray.ALL;
    private PrinterParamStaple mStaple = PrinterParamStaple.NONE;
    private int mQuantity = MIN_QUANTITY_VALUE;
    private int mStartPage = MIN_PRINT_PAGE_VALUE;
    private int mEndPage = MIN_PRINT_PAGE_VALUE;
    private PrinterParamOrientation mOrientation = PrinterParamOrientation.LANDSCAPE;
    private PrinterParamPaperSize mPaperSize = PrinterParamPaperSize.A4;
    private PrinterParamQuality mQuality = PrinterParamQuality.DPI_200;
    private PrinterParamFileType mFileType = PrinterParamFileType.UNKNOWN;

    /**
     * Job Type.
     */
    @Nonnull
    public PrinterParamJobType getJobType() { return this.mJobType; }
    public void setJobType(@Nonnull final PrinterParamJobType jobType) {
        if (jobType == null) {
            throw new IllegalArgumentException(INVALID_PARAM_MESSAGE);
        }
        this.mJobType = jobType;
    }

    /**
     * Job Name.
     */
    @Nonnull
    public String getJobName() { return this.mJobName; }
    /**
     * Any non-null string is accepted, including an empty one, with none of the length or
     * character limits applied to the user ID.
     */
    public void setJobName(@Nonnull final String jobName) {
        if (jobName == null) {
            throw new IllegalArgumentException(INVALID_PARAM_MESSAGE);
        }
        this.mJobName = jobName;
    }

    /**
     * UserId for LockedPrint.
     */
    @Nonnull
    public String getUserId() { return mUserId; }
    /**
     * Password for LockedPrint.
     */
    @Nonnull
    public String getPassword() { return mPassword; }
    /**
     * Set User ID and Password for LockedPrint.
     *
     * <table border=1>
     * <tr><th></th><th>User ID</th><th>password</th></tr>
     * <tr><td>Available Character</td><td>[0-9a-zA-Z]</td><td>[0-9]</td></tr>
     * <tr><td>Minimum Length</td><td>1</td><td>4</td></tr>
     * <tr><td>Maximum Length</td><td>8</td><td>8</td></tr>
     * </table>
     *
     * @param userId   the user id
     * @param password the password
     */
    public void setUserInfo(@Nonnull final String userId, @Nonnull final String password) {
        // The user ID is checked first and the password second, and neither field changes unless
        // both pass; e.g. user ID "ab12" with password "12a4" fails the digits-only pattern and
        // keeps the old pair.
        if (!(TextUtil.isLengthInRange(userId, MIN_USER_ID_LENGTH, MAX_USER_ID_LENGTH) && userId.matches(AVAILABLE_USER_ID_PATTERN))) {
            throw new IllegalArgumentException(INVALID_USER_INFO_MESSAGE);
        }
        if (!(TextUtil.isLengthInRange(password, MIN_PASSWORD_LENGTH, MAX_PASSWORD_LENGTH) && password.matches(AVAILABLE_PASSWORD_PATTERN))) {
            throw new IllegalArgumentException(INVALID_PASSWORD_MESSAGE);
        }
        mUserId = userId;
        mPassword = password;
    }

    /**
     * Print Color.
     */
    @Nonnull
    public PrinterParamColor getColor() { return this.mColor; }
    public void setColor(@Nonnull final PrinterParamColor color) {
        if (color == null) {
            throw new IllegalArgumentException(INVALID_PARAM_MESSAGE);
        }
        this.mColor = color;
    }

    /**
     * Print side.
     */
    @Nonnull
    public PrinterParamDuplex getDuplex() { return this.mDuplex; }
    public void setDuplex(@Nonnull final PrinterParamDuplex duplex) {
        if (duplex == null) {
            throw new IllegalArgumentException(INVALID_PARAM_MESSAGE);
        }
        this.mDuplex = duplex;
    }

    /**
     * Binding position. ONLY LIBRARY USE.
     */
    @Nonnull
    PrinterParamBinding getBinding() { return this.mBinding; }
    /**
     * Package-private, so only library code can change the binding edge.
     */
    void setBinding(@Nonnull final PrinterParamBinding binding) {
        if (binding == null) {
            throw new IllegalArgumentException(INVALID_PARAM_MESSAGE);
        }
        this.mBinding = binding;
    }

    /**
     * Number of combined pages.
     */
    @Nonnull
    public PrinterParamCombine getCombine() { return this.mCombine; }
    /**
     * PrinterHelper maps this choice to a combine type and, for PDF input, uses it to derive page
     * orientation and sheet count.
     */
    public void setCombine(@Nonnull final PrinterParamCombine combine) {
        if (combine == null) {
            throw new IllegalArgumentException(INVALID_PARAM_MESSAGE);
        }
        this.mCombine = combine;
    }

    /**
     * Media type to print. ONLY LIBRARY USE.
     */
    @Nonnull
    PrinterParamMediaType getMediaType() { return this.mMediaType; }
    /**
     * Package-private like binding; the default stays PLAIN_OR_RECYCLED unless library code sets
     * it.
     */
    void setMediaType(@Nonnull final PrinterParamMediaType mediaType) {
        if (mediaType == null) {
            throw new IllegalArgumentException(INVALID_PARAM_MESSAGE);
        }
        this.mMediaType = mediaType;
    }

    /**
     * Tray to print.
     */
    @Nonnull
    public PrinterParamTray getTray() { return this.mTray; }
    public void setTray(@Nonnull final PrinterParamTray tray) {
        if (tray == null) {
            throw new IllegalArgumentException(INVALID_PARAM_MESSAGE);
        }
        this.mTray = tray;
    }

    /**
     * Staple position for binding.
     */
    @Nonnull
    public PrinterParamStaple getStaple() { return this.mStaple; }
    public void setStaple(@Nonnull final PrinterParamStaple staple) {
        if (staple == null) {
            throw new IllegalArgumentException(INVALID_PARAM_MESSAGE);
        }
        this.mStaple = staple;
    }

    /**
     * The number of print copy.
     */
    public int getQuantity() { return this.mQuantity; }
    public void setQuantity(@IntRange(from = MIN_QUANTITY_VALUE, to = MAX_QUANTITY_VALUE) final int quantity) {
        if (quantity < MIN_QUANTITY_VALUE || quantity > MAX_QUANTITY_VALUE) {
            throw new IllegalArgumentException(INVALID_QUANTITY_MESSAGE);
        }
        this.mQuantity = quantity;
    }

    /**
     * The starting page to print.
     */
    public int getStartPage() { return this.mStartPage; }
    /**
     * Only the lower bound is checked; PrinterHelper uses this value as the first PDF page to
     * convert and, minus one, to read that page's size for orientation.
     */
    public void setStartPage(@IntRange(from = MIN_PRINT_PAGE_VALUE) final int startPage) {
        if (startPage < MIN_PRINT_PAGE_VALUE) {
            throw new IllegalArgumentException(INVALID_STARTPAGE_MESSAGE);
        }
        this.mStartPage = startPage;
    }

    /**
     * The page to finish print.
     */
    public int getEndPage() { return this.mEndPage; }
    /**
     * Checked against the same minimum of 1 separately from the start page; PrinterHelper passes
     * it with the start page as the PDF conversion range.
     */
    public void setEndPage(@IntRange(from = MIN_PRINT_PAGE_VALUE) final int endPage) {
        if (endPage < MIN_PRINT_PAGE_VALUE) {
            throw new IllegalArgumentException(INVALID_ENDPAGE_MESSAGE);
        }
        this.mEndPage = endPage;
    }

    /**
     * Orientation for printing.
     */
    @Nonnull
    public PrinterParamOrientation getOrientation() { return this.mOrientation; }
    /**
     * PrinterHelper consults this only for image input; for PDF the orientation comes from the
     * document's page size.
     */
    public void setOrientation(@Nonnull final PrinterParamOrientation orientation) {
        if (orientation == null) {
            throw new IllegalArgumentException(INVALID_PARAM_MESSAGE);
        }
        this.mOrientation = orientation;
    }

    /**
     * Paper size for printing.
     */
    @Nonnull
    public PrinterParamPaperSize getPaperSize() { return this.mPaperSize; }
    public void setPaperSize(@Nonnull final PrinterParamPaperSize paperSize) {
        if (paperSize == null) {
            throw new IllegalArgumentException(INVALID_PARAM_MESSAGE);
        }
        this.mPaperSize = paperSize;
    }

    /**
     * resolution for printing.
     */
    @Nonnull
    public PrinterParamQuality getQuality() { return this.mQuality; }
    /**
     * PrinterHelper.getPrintQuality turns this into 200, 300 or 600.
     */
    public void setQuality(@Nonnull final PrinterParamQuality quality) {
        if (quality == null) {
            throw new IllegalArgumentException(INVALID_PARAM_MESSAGE);
        }
        this.mQuality = quality;
    }

    /**
     * The file type to print. ONLY LIBRARY USE.
     */
    @Nonnull
    PrinterParamFileType getFileType() { return this.mFileType; }
    /**
     * Takes the library's own file type directly; the overload below converts from
     * FileUtil.FileType.
     */
    void setFileType(@Nonnull final PrinterParamFileType fileType) {
        if (fileType == null) {
            throw new IllegalArgumentException(INVALID_PARAM_MESSAGE);
        }
        mFileType = fileType;
    }
    /**
     * FOLDER and UNKNOWN both become UNKNOWN, while JPEG, PNG and PDF keep their names; setting
     * PDF is what makes PrinterHelper treat the job as a PDF print.
     */
    void setFileType(@Nonnull FileUtil.FileType fileType) {
        if (fileType == null) {
            throw new IllegalArgumentException(INVALID_PARAM_MESSAGE);
        }
        this.mFileType = new EnumMap<FileUtil.FileType, PrinterParamFileType>(FileUtil.FileType.class) {{
            put(FileUtil.FileType.JPEG, PrinterParamFileType.JPEG);
            put(FileUtil.FileType.PNG, PrinterParamFileType.PNG);
            put(FileUtil.FileType.PDF, PrinterParamFileType.PDF);
            put(FileUtil.FileType.FOLDER, PrinterParamFileType.UNKNOWN);
            put(FileUtil.FileType.UNKNOWN, PrinterParamFileType.UNKNOWN);
        }}.get(fileType);
    }

}
