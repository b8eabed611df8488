package com.pelvilor.windshield

import android.app.Activity

// SKELETON: to be filled (issue 10).
class SetupActivity : Activity()
