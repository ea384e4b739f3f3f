/*
 * Runs a leaderboard sync on its own thread using two signed requests to the owner's base URL. The
 * first request fetches remote rows as id, name and value entries separated by '|', trims them to
 * the space the owner's own rows leave free, and inserts any ids not yet in the table. The second
 * request asks the server for positions of slots that have a server id but no rank, and matches
 * the answers to those slots by order. However the requests end, it finishes by closing the owner,
 * setting status 2 and calling finish.
 */
import java.util.Vector;

final class SyncThread extends Thread {

	private final NetClient owner;

	SyncThread(NetClient owner) {
		this.owner = owner;
	}

	public final void run() {
		String response = NetClient.request(new StringBuffer()
				.append(owner.baseUrl)
				.append(NetClient.sign(NetClient.encode(new StringBuffer()
						.append("synchronize,,,").append(owner.getTableKey())
						.toString().toCharArray()))).toString(), true);
		Vector entries;
		if (response != null
				&& response.startsWith(owner.expectedReply)
				&& (entries = NetClient.split(
						response.substring(owner.expectedReply.length()), '|')).size() != 0) {
			int limit = owner.getOwnRowCount();
			// With ROWS at 10 and 3 own rows, entries past the seventh are dropped from the end.
			while (entries.size() > NetClient.ROWS - limit) {
				entries.removeElementAt(entries.size() - 1);
			}
			for (int e = 0; e < entries.size(); e++) {
				Vector fields = NetClient.split((String) entries.elementAt(e), ',');
				int id = Integer.parseInt((String) fields.elementAt(0));
				String name = (String) fields.elementAt(1);
				int value = Integer.parseInt((String) fields.elementAt(2));
				if (owner.findSlot(id) == -1) {
					owner.insertEntry(id, name, "", value, false, true);
				}
			}
			String query = "getpos";
			Vector requestedSlots = new Vector();
			for (int slot = NetClient.ROWS - 1; slot >= 0; slot--) {
				// Only slots with an unknown rank (-1) and a known server id are queried, building
				// a string such as getpos,12,40.
				if (owner.ranks[owner.tableIndex][slot] == -1
						&& owner.serverIds[owner.tableIndex][slot] != -1) {
					query = query.concat(new StringBuffer().append(",")
							.append(owner.serverIds[owner.tableIndex][slot])
							.toString());
					requestedSlots.addElement(new Integer(slot));
				}
			}
			String posResponse;
			if ((posResponse = NetClient.request(new StringBuffer()
					.append(owner.baseUrl)
					.append(NetClient.sign(NetClient.encode(query.toCharArray())))
					.toString(), true)) != null && posResponse.startsWith(owner.expectedReply)) {
				Vector ranks = NetClient.split(
						posResponse.substring(owner.expectedReply.length()), ',');
				for (int i = 0; i < ranks.size(); i++) {
					int rank;
					// Answers past the number of requested slots, and ranks of zero or below, are
					// ignored.
					if (i < requestedSlots.size()
							&& (rank = Integer.parseInt((String) ranks
									.elementAt(i))) > 0) {
						owner.ranks[owner.tableIndex][((Integer) requestedSlots
								.elementAt(i)).intValue()] = rank;
					}
				}
			}
		}
		owner.close();
		owner.setStatus(2);
		owner.finish();
	}
}
