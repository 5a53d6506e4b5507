package unnamed

/** Images load with Glide 3. */
typealias ImageLoader = com.bumptech.glide.Glide
