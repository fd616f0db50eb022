// Stand-in for Firebase Cloud Messaging, whose service (and Google Play services behind it) can't be
// had here. It holds only what MainActivity calls: getInstance() and the token task. The token is a
// registration token of its own making, random and kept for the instance; nothing is sent anywhere.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.security.SecureRandom
import java.util.Base64

class FirebaseMessaging private constructor() {
    private val registrationToken: String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(96).also { SecureRandom().nextBytes(it) })

    val token: Task<String>
        get() = Tasks.forResult(registrationToken)

    companion object {
        private val shared = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = shared
    }
}
