package com.selterio.anyfield.stubserver

import android.provider.Settings
import com.selterio.anyfield.AccountSession
import com.selterio.anyfield.DeviceIdentity
import com.selterio.anyfield.access.AndroidClientAccessClock
import com.selterio.anyfield.access.ClientAccessPolicy
import com.selterio.anyfield.access.ClientAccessResponse
import com.selterio.anyfield.access.ClientAccessScope
import com.selterio.anyfield.access.ClientAccessTransport
import com.selterio.anyfield.access.ClientAccessValidation
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// The replacement usage-rights check refuses, and the app's transport and policy read the refusal as a
// block with the server's message; an unknown sign-in is answered as revoked.
@RunWith(RobolectricTestRunner::class)
class AccessCheckTest {
  @Before fun start() = StubServer.startOnce()

  @Test
  fun theCheckRefusesAndAnUnknownSignInIsRevoked() {
    val app = RuntimeEnvironment.getApplication()
    Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5f3c2a1b0e9d8c7f")
    val endpoint = "https://service.example/api/v1/products/anyfield/access-check?contract=v2"
    val transport = ClientAccessTransport(endpoint, deviceCode = { DeviceIdentity.deviceCode(app) })
    val nonce = UUID.randomUUID().toString()
    val online = transport.verify(AccountSession("", ""), nonce) as ClientAccessResponse.Online
    val scope = ClientAccessScope(endpoint, ClientAccessScope.fingerprint(endpoint, ""), 138L)
    assertEquals(
      ClientAccessValidation.Blocked("此为替代服务器，不授予 AnyField 使用许可。"),
      ClientAccessPolicy.validateResponse(online.body, nonce, scope, true, AndroidClientAccessClock(app).now()),
    )
    val revoked = transport.verify(AccountSession(UUID.randomUUID().toString(), "unknown-token"), nonce)
    assertTrue((revoked as ClientAccessResponse.Rejected).credentialsInvalid)
  }
}
