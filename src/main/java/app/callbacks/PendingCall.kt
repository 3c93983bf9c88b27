package app.callbacks

// The plugin names the pending call from here; it is the one class in app.analytics.
typealias PendingCall = app.analytics.PendingCall
