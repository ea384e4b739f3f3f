import java.util.Vector;

final class SyncThread extends Thread {

	private final NetClient owner;

	SyncThread(NetClient netClient) {
		owner = netClient;
	}

	public final void run() {
		NetClient client = owner;
		String response = NetClient.request(new StringBuffer()
				.append(client.baseUrl)
				.append(NetClient.sign(NetClient.encode(new StringBuffer()
						.append("synchronize,,,").append(client.getKey())
						.toString().toCharArray()))).toString(), true);
		Vector entries;
		if (response != null
				&& response.startsWith(client.expectedReply)
				&& (entries = NetClient.split(
						response.substring(client.expectedReply.length()), '|')).size() != 0) {
			int limit = client.getLimit();
			while (entries.size() > 9 - limit) {
				entries.removeElementAt(entries.size() - 1);
			}
			for (int e = 0; e < entries.size(); e++) {
				Vector fields = NetClient.split((String) entries.elementAt(e), ',');
				int id = Integer.parseInt((String) fields.elementAt(0));
				String name = (String) fields.elementAt(1);
				int value = Integer.parseInt((String) fields.elementAt(2));
				if (client.findSlot(id) == -1) {
					client.insertEntry(id, name, "", value, false, true);
				}
			}
			String baseUrl = client.baseUrl;
			String query = "getpos";
			Vector requestedSlots = new Vector();
			for (int slot = 8; slot >= 0; slot--) {
				if (client.slotValues[client.tableIndex][slot] == -1
						&& client.positions[client.tableIndex][slot] != -1) {
					query = query.concat(new StringBuffer().append(",")
							.append(client.positions[client.tableIndex][slot])
							.toString());
					requestedSlots.addElement(new Integer(slot));
				}
			}
			String posResponse;
			if ((posResponse = NetClient.request(new StringBuffer()
					.append(baseUrl)
					.append(NetClient.sign(NetClient.encode(query.toCharArray())))
					.toString(), true)) != null && posResponse.startsWith(client.expectedReply)) {
				Vector values = NetClient.split(
						posResponse.substring(client.expectedReply.length()), ',');
				for (int i = 0; i < values.size(); i++) {
					int parsed;
					if (i < requestedSlots.size()
							&& (parsed = Integer.parseInt((String) values
									.elementAt(i))) > 0) {
						client.slotValues[client.tableIndex][((Integer) requestedSlots
								.elementAt(i)).intValue()] = parsed;
					}
				}
			}
		}
		owner.close();
		owner.setStatus(2);
		owner.finish();
	}
}
