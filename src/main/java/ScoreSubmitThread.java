final class ScoreSubmitThread extends Thread {

    private final NetClient owner;

    ScoreSubmitThread(NetClient o) { this.owner = o; }

    public final void run() {
        NetClient net = this.owner;
        net.setStatus(3);
        net = this.owner;
        String name = net.playerName.toString();
        String scr  = this.owner.score.toString();
        String blob = NetClient.encode(new StringBuffer()
                .append("valid,").append(name).append(",").append(scr)
                .toString().toCharArray());
        blob = NetClient.sign(blob);
        String reply = NetClient.request(
                new StringBuffer().append(this.owner.baseUrl)
                        .append(blob).toString(), false);
        int result = -1;
        if (reply != null)
            result = reply.toString().equals(this.owner.expectedReply) ? 0 : 1;
        if (result == 0) {
            this.owner.setStatus(5);
            this.owner.playerNames[this.owner.tableIndex][this.owner.entryIndex] = this.owner.playerName.toString();
            this.owner.scoreTexts[this.owner.tableIndex][this.owner.entryIndex]  = this.owner.score.toString();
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
