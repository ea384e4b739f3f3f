Level 1: The Meadow.
Morg's creatures have crossed the river and spoiled the quiet fields. Grab your staff and chase them away. The EXIT sign waits at the far end.