// Stand-in for the Integration Server's API: the session a service runs in.
package com.wm.app.b2b.server;

public final class Session
 {
 }
