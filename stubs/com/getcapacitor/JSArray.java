/*
 * Stand-in for Capacitor's JSArray, which is not served by any registry here: a JSON array handed
 * to JavaScript.
 */
package com.getcapacitor;

import org.json.JSONArray;

public class JSArray extends JSONArray {}
