Bonus stage: Cloud Hop.
Ride the platforms from cloud to cloud and pick up the stars.