Level 7: The Green Valley.
The captain fled into the valley. Follow his trail through the woods and the old farm.