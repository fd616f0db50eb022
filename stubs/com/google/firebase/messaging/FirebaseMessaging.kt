// Firebase Cloud Messaging 대체 구현 (stand-in): FCM 서비스와 Google Play 서비스를 여기서 쓸 수 없다.
// MainActivity가 호출하는 것만 가진다: getInstance()와 토큰 Task.
// 토큰은 직접 만든 무작위 등록 토큰이며 인스턴스 동안 유지된다. 어디로도 전송하지 않는다.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.security.SecureRandom
import java.util.Base64

class FirebaseMessaging private constructor() {
    private val registrationToken: String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(96).also { SecureRandom().nextBytes(it) })

    /**
     * Completed task with a local random token; Firebase fetches it from FCM.
     */
    val token: Task<String>
        get() = Tasks.forResult(registrationToken)

    companion object {
        private val shared = FirebaseMessaging()

        fun getInstance(): FirebaseMessaging = shared
    }
}
