package org.apache.cordova.iSOSUtils;

public class CommonUtilities {

	// Whether logging is enabled
	public static boolean isLogEnable = false;
	
	public static final float INTERNATIONALIZATION_APP_VERSION=4.0f;
	
	/**
	 * Unlike Template, the HamBurgerMenu and AppMessage statements have no IF NOT EXISTS, so
	 * running them again on an existing table fails.
	 */
	public static final String HAMBURGER_CREATE_SQL= "CREATE TABLE HamBurgerMenu ( MenuID INT NOT NULL, MenuTitle TEXT, ModuleName TEXT, MenuIcon TEXT, LocalImage INT DEFAULT 0);";
	
	public static final String TEMPLATE_CREATE_SQL= "CREATE TABLE IF NOT EXISTS Template ( TemplateID INTEGER NOT NULL, TemplateName TEXT NOT NULL, TemplateContent TEXT NOT NULL);";
	
	public static final String APPMESSAGE_CREATE_SQL= "CREATE TABLE AppMessage ( MessageID INTEGER NOT NULL, MessageName TEXT NOT NULL, MessageContent TEXT NOT NULL);";

	// Alarm timer delay in milliseconds, set the value to 1 Hours
    public static final int MCC_DETAIL_CHANGE_DELAY = 3600000;
    
    //Amount of time, the alarm will wait in case of OS not returning MCC detail value. Set fixed to 5 minutes in milliseconds
    public static final int MCC_DETAIL_CHANGE_FAILURE_DELAY = 300000;

    // Alarm timer delay in milliseconds while in airplane mode
    public static final int BACKGROUND_LOCATION_TRACKING_DELAY = 43200000; //12 hours
    
    // Distance travelled in meters
    public static final int BACKGROUND_LOCATION_DISTANCE_TRAVELLED = 80000; //80kms
    
    // Alarm timer delay in milliseconds after a failed location attempt
    public static final int BACKGROUND_LOCATION_TRACKING_FAILURE_DELAY = 300000; // 5 minutes
    
    // Timer delay while getting location
    public static final long BACKGROUND_LOCATION_TIME_DELAY = 14400000;// 4 hours

    // Google project id
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    
    public static final String GET_COUNTRY_INFO_URL = "https://mobile.travel-assist.example/mobile/assistance/getCountryInfoFromLocationData";
}
