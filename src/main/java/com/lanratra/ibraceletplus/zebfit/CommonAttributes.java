/*
 * Holds fixed Android package names as public static final String constants, one per app, with no
 * behaviour of its own; code using them inlines the values at compile time, so changing one means
 * rebuilding every class that refers to it.
 */
package com.lanratra.ibraceletplus.zebfit;

/** Package names of the messaging apps whose notifications the band can show. */
public class CommonAttributes {
    public static final String NOTIFICATION_PACKAGE_WECHAT = "com.tencent.mm";
    public static final String NOTIFICATION_PACKAGE_MOBILEQQ = "com.tencent.mobileqq";
    public static final String NOTIFICATION_PACKAGE_MOBILEQQ_INTERNATIONAL = "com.tencent.mobileqqi";
    public static final String NOTIFICATION_PACKAGE_FACEBOOK = "com.facebook.katana";
    public static final String NOTIFICATION_PACKAGE_TWITTER = "com.twitter.android";
    public static final String NOTIFICATION_PACKAGE_WHATSAPP = "com.whatsapp";
    public static final String NOTIFICATION_PACKAGE_SKYPE = "com.skype.raider";
    public static final String NOTIFICATION_PACKAGE_INSTAGRAM = "com.instagram.android";
    public static final String NOTIFICATION_PACKAGE_LINKEDIN = "com.linkedin.android";
}
