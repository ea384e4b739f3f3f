/**
 * Sends one score entry on its own thread: it builds "valid,name,score", encodes and signs it
 * through NetClient, and requests baseUrl plus that payload. A reply equal to expectedReply sets
 * status 5, stores the name and score in the owner's tables and calls recordScore; a result of 0
 * marks the entry submitted, then status 2 after finish. Positive results set status 7, negative
 * ones (including a null reply) status 6, and close always runs.
 */
final class ScoreSubmitThread extends Thread {

    private final NetClient owner;

    ScoreSubmitThread(NetClient owner) { this.owner = owner; }

    public final void run() {
        this.owner.setStatus(3);
        String payload = NetClient.encode(new StringBuffer()
                .append("valid,").append(this.owner.playerName).append(",").append(this.owner.entryScore)
                .toString().toCharArray());
        payload = NetClient.sign(payload);
        String reply = NetClient.request(
                new StringBuffer().append(this.owner.baseUrl)
                        .append(payload).toString(), false);
        int result = -1;
        if (reply != null)
            result = reply.equals(this.owner.expectedReply) ? 0 : 1;
        if (result == 0) {
            this.owner.setStatus(5);
            this.owner.playerNames[this.owner.tableIndex][this.owner.entryIndex] = this.owner.playerName;
            this.owner.scoreTexts[this.owner.tableIndex][this.owner.entryIndex]  = this.owner.entryScore;
            result = this.owner.recordScore(this.owner.entryIndex);
            if (result == 0) {
                this.owner.submitted[this.owner.tableIndex][this.owner.entryIndex] = true;
            }
            this.owner.finish();
            if (result == 0) {
                this.owner.setStatus(2);
            }
        }
        if (result > 0) {
            this.owner.setStatus(7);
        } else if (result < 0) {
            this.owner.setStatus(6);
        }
        this.owner.close();
    }
}
