package midas.chain.eth.data

import kotlinx.serialization.Serializable

/**
 * Modal data class for parameter like ABI
 */
@Serializable
data class AbiParameter(val type: String, val value: String? = null) {
    /**
     * Shared type templates with no value. Every property is a val, so callers can't alter them.
     * Use copy(value = ...) to attach a value.
     */
    companion object {
        private val ADDRESS = AbiParameter("address")
        private val UINT256 = AbiParameter("uint256")
        private val STRING = AbiParameter("bytes")
        private val BOOL = AbiParameter("bool")
        private val ADDRESS_ARRAY = AbiParameter("address[]")
        private val UINT256_ARRAY = AbiParameter("uint256[]")

        /**
         * Function for getting address parameter
         */
        fun address(): AbiParameter {
            // Each call returns the same instance, not a new one.
            return ADDRESS
        }

        /**
         * Function for getting address array parameter
         */
        fun addressArray(): AbiParameter {
            return ADDRESS_ARRAY

        }

        /**
         * Function for getting uint array parameter
         */
        fun uint256Array(): AbiParameter {
            return UINT256_ARRAY
        }

        /**
         * Function for getting uint parameter
         */
        fun uint256(): AbiParameter {
            return UINT256
        }
    }
}
