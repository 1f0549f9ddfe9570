/* Stand-in for the legacy ad SDK's ad request (an ad service, not rebuilt here). */
package com.google.ads;

public class AdRequest {
}
