/*
 * Checks rules of the login kit and SDK singletons. These are how an account object becomes a user
 * and a signature, the floor on the account info lifetime, a notifyLogin answer without a session,
 * and the device id served through the SDK's provider. Being AppTest subclasses, the SDK
 * singletons are cleared after each test.
 */
package it.mediaset.lab.login.kit

import com.gigya.socialize.GSObject
import gartetra.unitedmusic.AppTest
import it.mediaset.lab.sdk.RTILabUser
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginKitRulesTest : AppTest() {

    @Test
    fun aUserIsReadFromTheAccountDataWithItsBirthDateAndSignature() {
        // The province appears in both data and preferences, to check which source the user takes
        // it from.
        val account = GSObject(
            """{"UID":"u1","UIDSignature":"sig","signatureTimestamp":"1700000000","isVerified":true,"loginProvider":"site",
               "profile":{"firstName":"Ada","lastName":"Lovelace","email":"ada@example.com","birthDay":5,"birthMonth":3,"birthYear":1990,"age":-1},
               "data":{"provincia":"MI"},"loginIDs":{"username":"ada"},"preferences":{"provincia":"x","news":true}}"""
        )
        val (user, signature) = RTILabLoginKit.getInstance().parseUserWithGSAccount(account).let { it.first to it.second }
        // Birth day and month are padded to two digits in day-month-year order, and age -1 becomes
        // null. The province comes from the account data, and the preferences keep only news.
        val expected = RTILabUser.builder().uid("u1").email("ada@example.com").username("ada").loginProvider("site")
            .isVerified(true).firstName("Ada").lastName("Lovelace").birthDate("05-03-1990").age(null).provincia("MI")
            .preferences(mapOf<String, Any>("news" to true)).accountData(mapOf<String, Any>("provincia" to "MI")).build()
        assertEquals(expected, user)
        // The display name is the first name, a space, then the last name.
        assertEquals("Ada Lovelace", user.displayName())
        assertEquals("sig", signature.signature())
        assertEquals("1700000000", signature.signatureTimestamp())
    }

    @Test
    fun aConfiguredAccountInfoTtlUnderADayIsRaisedToADay() {
        // The lifetime is a private field read by reflection; 86,400 seconds is one day.
        val ttl = RTILabLoginKit::class.java.getDeclaredField("accountInfoTtlExpiration").apply { isAccessible = true }
        assertEquals(86_400L, ttl.getLong(RTILabLoginKit.getInstance()))
    }

    @Test
    fun aNotifyLoginAnswerWithoutASessionFailsTheLogin() {
        // A local server on a free port answers every path with status 200 and the two-byte body
        // "{}".
        val backend = com.sun.net.httpserver.HttpServer.create(java.net.InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange -> exchange.sendResponseHeaders(200, 2); exchange.responseBody.use { it.write("{}".toByteArray()) } }
            start()
        }
        try {
            RTILabLoginKit::class.java.getDeclaredField("gigyaNotifyLoginEndpoint").apply { isAccessible = true }
                .set(RTILabLoginKit.getInstance(), "http://127.0.0.1:${backend.address.port}/notifyLogin")
            // blockingGet with a timeout returns the error the call ended with, or null if it
            // completed.
            val error = RTILabLoginKit.getInstance().notifyLogin("infinity", "u1").blockingGet(10, java.util.concurrent.TimeUnit.SECONDS)
            assertEquals("Missing token and secret key", error?.message)
        } finally {
            // Stopped in finally, so the server ends even when an assertion fails.
            backend.stop(0)
        }
    }

    @Test
    @org.robolectric.annotation.Config(shadows = [gartetra.unitedmusic.host.ShadowProviderList::class])
    fun theSdkSharesItsDeviceIdThroughItsProvider() {
        val context = org.robolectric.RuntimeEnvironment.getApplication()
        val deviceId = it.mediaset.lab.sdk.RTILabSDK.getDeviceId(context).blockingGet()
        val authority = "gartetra.unitedmusic.rti.lab.sdk.provider"
        // The provider is created under the app's authority, which the query URI below must match.
        val provider = org.robolectric.Robolectric.buildContentProvider(it.mediaset.lab.sdk.SdkContentProvider::class.java).create(authority).get()
        val row = provider.query(android.net.Uri.parse("content://$authority/deviceId"), null, null, null, null)!!
        row.moveToFirst()
        assertEquals(deviceId, row.getString(row.getColumnIndex("deviceId")))
        assertEquals("gartetra.unitedmusic", row.getString(row.getColumnIndex("sourcePackageId")))
        // A second call returns the same id, so the id is kept rather than made anew.
        assertEquals(deviceId, it.mediaset.lab.sdk.RTILabSDK.getDeviceId(context).blockingGet())
    }
}
