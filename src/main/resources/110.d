Level 11: Morg's Fortress.
The sky burns red above the fortress. The crown is somewhere inside, and Morg is waiting. This is the final fight.