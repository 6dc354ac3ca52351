/* Stand-in for the banner-ad SDK's ad styles, which no public repository serves: the one style
 * the app asks for. */
package com.wifi.adsdk.consts;

public enum WiFiADModel {
    AD_MODEL_LIGHT_MIDDLE
}
