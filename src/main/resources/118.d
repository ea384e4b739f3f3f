Bonus stage: Crystal Cave.
The last treasure room. Take it all and return to the map.