/*
 * Stand-in for Capacitor's annotation, which is not served by any registry here: marks the plugin
 * method that receives the result of an activity started by Plugin.startActivityForResult.
 */
package com.getcapacitor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ActivityCallback {}
