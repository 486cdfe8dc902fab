/*
 * Declares an empty class with no members or behavior of its own.
 */
package com.belrorex.al_watan

class MyFirebaseInstanceIDService
