// Stand-in for Firebase's Kotlin entry point, on which the services hang.
package com.google.firebase.ktx

object Firebase
