/*
 * Public key LicenseChecker uses to check signatures on licensing responses.
 */
package com.drariro.mirrorclient

internal const val BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY"
