package com.elvator.common;

import android.app.Service;

/** 应用内服务的基类. */
public abstract class CommonService extends Service {
}
