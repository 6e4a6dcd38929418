package app.http2

import app.api.ApiClient.withHostOverride
import io.ktor.client.HttpClient

object HttpClientFactory {
    /**
     * Builds a Ktor client that does not throw on non-2xx responses, then applies
     * withHostOverride.
     */
    fun createClient(): HttpClient {
        return HttpClient() {
            expectSuccess = false
        }.withHostOverride()
    }
}
