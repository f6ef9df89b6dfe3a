// Stand-in for the Google Mobile Ads SDK's mediation request (the adapters read nothing from it).
package com.google.android.gms.ads.mediation;

public interface MediationAdRequest {
}
