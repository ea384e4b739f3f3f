Level 4: The Grey Caves.
A cold wind blows out of the hill. Deep inside, locked doors and old traps guard the road east. Find the keys before you go on.