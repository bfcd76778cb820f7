// React Native stand-in (README).
package com.facebook.react.uimanager

abstract class ViewManager
