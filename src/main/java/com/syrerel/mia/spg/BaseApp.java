/*
 * Application type that activities cast getApplication() to; it adds nothing to AppImpl.
 */
package com.syrerel.mia.spg;

import com.syrerel.mia.spg.libs.AppImpl;

public class BaseApp extends AppImpl {

}
