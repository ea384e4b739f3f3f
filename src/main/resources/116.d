Bonus stage: Sunny Garden.
Hit every target in the garden before the time is up.