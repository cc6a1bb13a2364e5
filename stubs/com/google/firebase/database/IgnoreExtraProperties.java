// Replacement for the Firebase Realtime Database @IgnoreExtraProperties (not served by any
// registry): a class so marked takes no warning for stored properties it has no field or setter for.
package com.google.firebase.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IgnoreExtraProperties {
}
