Bonus stage: Hidden Barn.
Break all the boxes in the barn. There is a prize in each one.