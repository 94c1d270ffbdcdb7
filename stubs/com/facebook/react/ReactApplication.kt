/* Stand-in for React Native's ReactApplication: the application that lists the packages to load. */
package com.facebook.react

interface ReactApplication {
    val packages: List<ReactPackage>
}
