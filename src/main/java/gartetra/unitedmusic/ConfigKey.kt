/*
 * Lists the names used as configuration keys; the enum holds only constant names, with no values
 * or behaviour attached.
 */
package gartetra.unitedmusic

enum class ConfigKey {

    Channels,
    Genres,
    iTunesApiUrl,
    MoodsWindows,
    AdswizzParameters,
    AdvertisingUnits,
    DeepLinkRegex,
    PrivacyPolicyURL,
    AudiwebPrivacyURL,
    NielsenAppInfo,
    NielsenPageViewParameters,
    CookiePolicyURL,
    WebtrekkDataLayerParams,
    RTIServicesApiUrl,
    KeypadAliases,
    ArtistsURL,
    AudioAssetBaseURL,
    CartificateKey
}
