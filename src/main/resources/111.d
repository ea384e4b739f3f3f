Bonus stage: Coin Field.
Grab as many coins as you can before the time runs out!