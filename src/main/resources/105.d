Level 6: The Red Tower.
Morg's captain holds the tower at the edge of the desert. Climb to the top and make him run.