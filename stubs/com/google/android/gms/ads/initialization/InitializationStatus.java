// Stand-in for Google Mobile Ads: the result handed to an initialization listener.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
