// The script activity of public/order.flow: its inputs are variables, what it returns its result
qty.toInteger() * price
