Bonus stage: Tree Tops.
Jump across the tree tops and catch every gem.