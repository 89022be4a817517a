/*
 * Stand-in for the ad SDK's AdRequest (an ad service, not rebuilt here): it carries nothing and
 * AdView serves no ad for it.
 */
package com.google.ads;

public class AdRequest {
}
