package com.evnemex.utils

/** The dialogs' name for the result callback that parent fragments implement. */
typealias ChildFragmentDoneCallback = app.vault.ActivityResultCallback
