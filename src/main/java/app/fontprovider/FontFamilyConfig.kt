/*
 * Holds a non-empty font family name, a blocking flag that defaults to true, and a nested value
 * type describing a font provider request.
 */
package app.fontprovider

class FontFamilyConfig(val name: String, val blocking: Boolean = true) {

    init {
        // An empty name fails at construction with IllegalArgumentException.
        require(name.isNotEmpty()) { "name cannot be empty" }
    }

    class ProviderRequest private constructor(
        val authority: String,
        val providerPackage: String,
        val certificates: List<List<ByteArray>>?,
        val certificatesResId: Int
    ) {
        /**
         * The only public constructor, so certificates is always null here.
         */
        constructor(providerAuthority: String, providerPackage: String, certificatesResId: Int) : this(
        providerAuthority, providerPackage,
        null, certificatesResId
        )

        override fun equals(other: Any?): Boolean = when {
            this === other -> true
            other !is ProviderRequest -> false
            authority != other.authority -> false
            providerPackage != other.providerPackage -> false
            certificates != other.certificates -> false
            certificatesResId != other.certificatesResId -> false
            else -> true
        }

        /**
         * Hashes the same four fields that equals compares, folding each in with multiplier 31 and
         * counting null certificates as 0.
         */
        override fun hashCode(): Int {
            var result = authority.hashCode()
            result = 31 * result + providerPackage.hashCode()
            result = 31 * result + (certificates?.hashCode() ?: 0)
            result = 31 * result + certificatesResId
            return result
        }
    }

}
