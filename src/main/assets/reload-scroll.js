(function (action, url, positions) {
  // ReloadScroll calls this expression as ('capture', url, null) before a reload and as
  // ('restore', url, positions) after it. Capture returns an array of positions: the window's
  // first, then each scrolled element, found again by its path from <body>.
  if (location.href !== url) return [];
  function path(node) {
    var steps = [];
    while (node && node !== document.body && node.parentElement) {
      steps.unshift(Array.prototype.indexOf.call(node.parentElement.children, node));
      node = node.parentElement;
    }
    return node === document.body ? steps : null;
  }
  function find(steps) {
    var node = document.body;
    for (var i = 0; node && i < steps.length; i++) node = node.children[steps[i]];
    return node;
  }
  if (action === 'capture') {
    var result = [{ path: null, x: window.scrollX, y: window.scrollY }];
    var all = document.body ? document.body.getElementsByTagName('*') : [];
    for (var i = 0; i < all.length && result.length < 200; i++) {
      var element = all[i];
      if (element.scrollTop > 0 || element.scrollLeft > 0) {
        var steps = path(element);
        if (steps) result.push({ path: steps, x: element.scrollLeft, y: element.scrollTop });
      }
    }
    return result.length === 1 && result[0].x === 0 && result[0].y === 0 ? [] : result;
  }
  if (action === 'restore' && Array.isArray(positions)) {
    positions.forEach(function (position) {
      if (!position.path) window.scrollTo(position.x, position.y);
      else {
        var element = find(position.path);
        if (element) { element.scrollLeft = position.x; element.scrollTop = position.y; }
      }
    });
  }
  return [];
})
