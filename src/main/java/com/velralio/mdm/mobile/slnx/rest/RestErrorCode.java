package com.velralio.mdm.mobile.slnx.rest;

/**
 * This class is used to define error code constants 
 * 
 */
public class RestErrorCode {
    //Core Server error codes (XS)
    public static final int OK = 0; //Success
    public static final int FATAL_ERROR = 1; //Fatal error while processing the request
    public static final int CORESERVER_ERROR = 2; //"A coreServer error occurred"
    public static final int INVALID_REQUESTPARAMS = 3; //Request was missing params or other required elements
    
    //AuthResultCode
    public static final int AUTH_USER_CREATION_DISABLED = 1100; //The authentication failed, because creation of a new user is prohibited
    public static final int AUTH_LOCAL_AUTHENTICATION_DISABLED = 1101; //The authentication failed, because password authentication for a local user is prohibited
    public static final int AUTH_CARD_NOT_ENABLED = 1102; //The authentication failed, because the card of a user was not enabled
    public static final int AUTH_LDAP_PROXY_USER_UNCONFIGURED = 1103; //The authentication failed, because a proxy user for LDAP has not been set up
    public static final int AUTH_PASSWORD_REQUIRED = 1104; //The authentication failed, because a password needed to be entered
    public static final int AUTH_SECONDARY_PIN_REQUIRED = 1105; //The authentication failed, because entry of a SecondaryPIN was necessary
    public static final int AUTH_USERPIN_DISABLED = 1106; //The authentication failed, because user PIN authentication was disabled
    public static final int AUTH_CARD_NOT_REGISTERED = 1200; //The authentication failed, because the user for a card could not be found
    public static final int AUTH_NO_GUEST_FOUND = 1201; //The authentication failed, because guest authentication was prohibited
    public static final int AUTH_PIN_NOT_REGISTERED = 1202; //The authentication failed, because the SecondaryPIN was not registered
    public static final int AUTH_INVALID_SECONDARY_PIN = 1203; //The authentication failed, because the SecondaryPIN was invalid
    public static final int AUTH_PROPER_AUTHPROFILE_NOT_FOUND = 1204; //The authentication failed, because a fitting AuthProfile could not be found
    public static final int AUTH_CARD_EXPIRED = 1205; //The authentication failed, because the card has expired
    public static final int AUTH_ACCOUNT_LOCKED = 1206; //The authentication failed, because the user account was locked
    public static final int AUTH_NO_CACHEPWD_FOUND = 1207; //The authentication failed, because the cached password could not be found
    public static final int AUTH_NO_2NDPIN_FOUND = 1208; //The authentication failed, because the secondary PIN was not found
    public static final int AUTH_PWD_NOT_REGISTERED = 1209; //The authentication failed, because a password was not set for the registered user
    public static final int AUTH_INVALID_USERNAME_OR_PWD = 1400; //The authentication failed, because the user name was invalid or the password was incorrect
    public static final int AUTH_KRB_AUTH_ERROR = 1500; //Kerberos authentication error
    public static final int AUTH_KRB_AUTH_ERROR_PREAUTHERROR = 1501; //Kerberos pre-authentication error
    public static final int AUTH_KRB_INCONSISTENT_CREDENTIALS = 1502; //Kerberos authentication failed because the credentials were inconsistent
    public static final int AUTH_LDAP_NO_SEARCH_RESULT = 1600; //LDAP search returned no result
    public static final int AUTH_LDAP_AUTH_ERROR = 1601; //LDAP authentication error
    public static final int AUTH_LDAP_SEARCH_ERROR = 1602; //LDAP search error
    public static final int AUTH_LDAP_DIRECTORY_SERVICE_ERROR = 1603; //LDAP directory service error
    public static final int AUTH_LDAP_INVALID_USERNAME_OR_PWD = 1604; //LDAP user name or password is invalid
    public static final int AUTH_AUTHSERVER_UNKNOWNHOST = 1300; //The authentication server host is unknown
    public static final int AUTH_AUTHSERVER_TIMEOUT = 1301; //The authentication server did not respond
    public static final int AUTH_AUTHSERVER_SSL_ERROR = 1302; //SSL error with the authentication server
    public static final int AUTH_AUTHSERVER_CONTINUOUS_CONNECTION_FAIL = 1303; //Repeated failures connecting to the authentication server
    public static final int AUTH_AUTHSERVER_CONNECTION_BACKTONORMAL = 1304; //Connection to the authentication server is back to normal
    public static final int AUTH_CACHE_PWD_MAYBE_OLD = 1305; //The cached password might not be the current one
    
    //Limit Error Reason Code
    public static final int DS_INSUFFICIENT_ACC_BAL = 509001; //Insufficient balance
    public static final int DS_INSUFFICIENT_COLOR_BAL = 509002; //Insufficient color balance
    
    //PrintRule
    public static final int DS_PRINT_RULE = 9001; //Print restriction
    
    //User card registration
    public static final int DS_UM_CARD_ASSIGNED_TO_ANOTHERUSER = 2100; //The card already registered by different user.
    public static final int DS_UM_CARD_ASSIGNED_TO_SAMERUSER = 2101; //The card already registered by same user.
    public static final int DS_UM_CARD_NUM_EXCEEDED = 2102; //Maximum number of cards per user exceeded.
    public static final int DS_UM_CARD_REG_DISABLED = 2103; //Card registration is disabled.
}
