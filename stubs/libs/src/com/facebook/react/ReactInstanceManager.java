// Stand-in for React Native's ReactInstanceManager (com.facebook.react): only a parameter type here.
package com.facebook.react;

public class ReactInstanceManager {
}
