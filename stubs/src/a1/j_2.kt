/*
 * Stand-in for androidx.core.graphics.TypefaceCompatBaseImpl$1, the StyleExtractor<FontInfo> that
 * TypefaceCompatBaseImpl.findBestInfo creates (package-private in androidx.core 1.13.1, so not
 * constructible from the app). DeviceUtils.findBestMatch creates it, as the library does, and then
 * reads FontInfo.weight and FontInfo.isItalic itself. Only the constructor is used.
 */
package a1

class j_2(@JvmField val kind: Int)
