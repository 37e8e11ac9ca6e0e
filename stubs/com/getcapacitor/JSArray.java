// Stand-in for Capacitor's Android runtime: a JSON array handed to JavaScript.
package com.getcapacitor;

import org.json.JSONArray;

public class JSArray extends JSONArray {
}
