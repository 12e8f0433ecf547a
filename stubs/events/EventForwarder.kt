// Stand-in for an analytics-connector forwarder (Firebase) merged into app/data/realm/ContentUpdateHandler.
package events

import analytics.EventBundleReceiver

class EventForwarder(var receiver: EventBundleReceiver)
