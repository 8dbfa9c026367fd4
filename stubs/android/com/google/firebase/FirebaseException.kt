/* Stand-in for Firebase's base exception (Firebase is not served by any registry). */
package com.google.firebase

open class FirebaseException(message: String) : Exception(message)
