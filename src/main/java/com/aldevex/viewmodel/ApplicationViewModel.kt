/*
 * Open AndroidViewModel base that adds no members of its own.
 */
package com.aldevex.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel

open class ApplicationViewModel(application: Application): AndroidViewModel(application)
