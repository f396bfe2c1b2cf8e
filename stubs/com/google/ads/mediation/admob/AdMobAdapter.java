// Stand-in for Google Mobile Ads: the key class of the AdMob network extras.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
