Level 2: The Old Orchard.
The apple trees are full of crawling pests. Jump from branch to branch and mind the thin ledges.