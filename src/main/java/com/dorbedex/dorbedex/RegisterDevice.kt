/*
 * Passes seven strings and an id list to eventRegistry.registerRegions, giving the screen as both
 * the first and last argument.
 */
package com.dorbedex.dorbedex

private suspend inline fun SplashScreen.registerDevice(context: SplashScreen, first:String, second:String, third:String, fourth:String, fifth:String, sixth:String, seventh:String, ids: ArrayList<String>) {
    eventRegistry.registerRegions(context, first, second, third, fourth, fifth, sixth, seventh, ids, context)
}
