{
  "resourceId": "canvas",
  "stencil": {"id": "CMMNDiagram"},
  "bounds": {"upperLeft": {"x": 0, "y": 0}, "lowerRight": {"x": 1485, "y": 700}},
  "properties": {"id": "${model.key?json_string}"},
  "childShapes": [
    {
      "resourceId": "casePlanModel",
      "stencil": {"id": "CasePlanModel"},
      "bounds": {"upperLeft": {"x": 40, "y": 40}, "lowerRight": {"x": 800, "y": 540}},
      "properties": {"id": "casePlanModel", "name": "Case plan model"},
      "childShapes": [],
      "outgoing": []
    }
  ]
}
