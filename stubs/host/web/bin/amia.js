// Stand-in for the app's server: the Amia script of its web package, the page side of the bridge (WKView's window.JSCall).
window.Amia = {
	seq: 0,
	// o.event names the WebEvent method; o.callback, if a function, gets what the app answers to window[callbackid]
	callApi: function (o) {
		if (typeof o.callback == 'function') {
			o.callbackid = 'amia' + (++Amia.seq);
			window[o.callbackid] = o.callback;
			delete o.callback;
		}
		JSCall(btoa(unescape(encodeURIComponent(JSON.stringify(o)))));
	},
	// a push message from the message service, handed to the page's onPushMessage
	pushMessage: function (m) {
		if (window.onPushMessage) window.onPushMessage(m);
	}
};
