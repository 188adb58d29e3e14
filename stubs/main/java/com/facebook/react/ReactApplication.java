/* Stand-in for React Native (the host): the application that hands its packages to the host. */
package com.facebook.react;

import java.util.List;

public interface ReactApplication {
    List<ReactPackage> getPackages();
}
