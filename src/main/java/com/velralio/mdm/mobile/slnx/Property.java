package com.velralio.mdm.mobile.slnx;

import java.util.ArrayList;

/**
 * One property's attributes, all kept as strings, including the encryption flag whose default is
 * "false".
 */
public class Property  {

      // property attributes
      String required = "";
      String propertyID = "";
      String propertyType = "";
      String propertyValue = "";
      String isPropertyEncrypted = "false";
      String encryptProperties = "";
      /**
       * Raw list, so its element type is not checked.
       */
      ArrayList propertyValueList = new ArrayList();

public Property(){}

/**
 * @param propertyID the property id
 * @param propertyType the property type
 * @param encrypt whether the property is encrypted
 * @param encryptProperties the encryption properties
 */
public Property(String propertyID, String propertyType ,String encrypt ,String encryptProperties 	) {
 // Fields not passed in keep their initialised defaults: required and propertyValue stay "" and
 // the value list stays empty.
 this();
 this.propertyID = propertyID;
 this.propertyType = propertyType;
 this.isPropertyEncrypted = encrypt;
 this.encryptProperties = encryptProperties;
}


}
