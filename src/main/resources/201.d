The captain drops his sword and backs away.
"This is not over! Master Morg will hear of this!"
He jumps from the tower and runs off into the valley.