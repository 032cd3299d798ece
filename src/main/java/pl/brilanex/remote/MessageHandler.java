package pl.brilanex.remote;

import android.webkit.WebMessage;
import android.webkit.WebMessagePort;

public final class MessageHandler extends WebMessagePort.WebMessageCallback {
	public final int kind;
	public final Object owner;

	public MessageHandler(Object owner, int kind) {
		this.kind = kind;
		this.owner = owner;
	}

	@Override
	public void onMessage(WebMessagePort port, WebMessage message) {
		// Kind selects the owner: 0 a clipboard bridge, 1 a download session, 2 the host page's
		// client, 3 the main activity's client bridge, and others the owner page's client.
		switch (kind) {
			case 0: ((ClipboardBridge)owner).receive(message.getData()); break;
			case 1: ((DownloadSession)owner).receive(message.getData()); break;
			case 2: ((HostWebViewClient)owner).service.receive(message.getData()); break;
			case 3: MainActivity.clientMessage((MainActivity)owner, message.getData()); break;
			default: MainActivity.ownerMessage(((AssetWebViewClient)owner).activity, message.getData());
		}
	}
}
